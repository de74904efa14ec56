/*
 * Describes one function found in a function file: its lower-cased name, where its class lives,
 * optional help, the function interfaces it implements and whether it is drainable. The
 * constructor enforces which interface combinations may be installed, and reports a bad one with a
 * ClientVisibleException message that names the class. Everything except argument semantics is
 * fixed at construction; the semantics text can be set later and starts as null.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.HelpInfo;
import com.eltetix.ncluster.util.Validate;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.objectweb.asm.Type;

public final class FunctionFileEntryInfo {
    private final String functionName_;
    private final FunctionFileEntryLocationInfo entryLocation_;
    private final HelpInfo helpInfoOrNull_;
    private final Set<FunctionKind> supportedInterfaces_;
    private final boolean implementsDrainable_;
    /**
     * The only mutable field. It holds the raw JSON text, or null when no matching JSON file was
     * found.
     */
    private String argumentSemantics_;
    
    public FunctionFileEntryInfo(String functionName,
                                 FunctionFileEntryLocationInfo functionLocation,
                                 HelpInfo helpInfoOrNull,
                                 Set<FunctionKind> supportedInterfaces,
                                 boolean implementsDrainable) {
        Validate.nonNull(functionName);
        Validate.nonNull(functionLocation);
        Validate.nonNull(supportedInterfaces);
        // Copying keeps later changes to the caller's set out of this object. copyOf throws
        // IllegalArgumentException for an empty set that is not an EnumSet, so the check below
        // catches only an empty EnumSet.
        EnumSet<FunctionKind> interfaces = EnumSet.copyOf(supportedInterfaces);
        if (interfaces.isEmpty()) {
            throw new IllegalArgumentException("Supported interface set is empty");
        }
        // If GraphFunction is in the set, make sure it is used with no interface other than
        // CollaborativePlanning, and not together with Drainable.
        if (interfaces.contains(FunctionKind.GraphFunction)
                && (implementsDrainable 
                    || interfaces.size() > 2 
                    || (interfaces.size() == 2 && !interfaces.contains(FunctionKind.CollaborativePlanning)))) {
            // Lists each interface by its JVM internal name, with ", " between them. The drainable
            // interface, which is not a FunctionKind, is appended after them as a fixed name.
            String interfaceListStr = "";
            String delim = "";
            for (FunctionKind kind : interfaces) {
                interfaceListStr += delim;
                interfaceListStr += Type.getInternalName(kind.getFunctionInterface());
                delim = ", ";
            }
            if (implementsDrainable) {
                interfaceListStr += delim;
                interfaceListStr += "com/eltetix/ncluster/sqlmr/Drainable";
            }
            throw new ClientVisibleException("Cannot install function. Class '" + functionLocation.getClassName()
                    + "' implements" 
                    + " interfaces that are incompatible with "
                    + Type.getInternalName(FunctionKind.GraphFunction.getFunctionInterface()) 
                    + ". Only other interface allowed is "
                    + Type.getInternalName(FunctionKind.CollaborativePlanning.getFunctionInterface()) 
                    + "." +
                    " Currently implemented interfaces: " + interfaceListStr);
        }
        // CollaborativePlanning alone is rejected, while together with GraphFunction it is allowed
        // by the check above. For example, {GraphFunction, CollaborativePlanning} without
        // drainable passes.
        if (interfaces.contains(FunctionKind.CollaborativePlanning) && interfaces.size() == 1) {
            throw new ClientVisibleException("Cannot install function. Class '" + functionLocation.getClassName()
                    + "' should implement at least one function interface"
                    + " along with "
                    + Type.getInternalName(FunctionKind.CollaborativePlanning.getFunctionInterface()));
        }
        // This check and the two aggregator checks after it require the kind to be the only
        // interface. For example, {ScalarFunction, GraphFunction} is rejected.
        if (interfaces.contains(FunctionKind.ScalarFunction) && interfaces.size() > 1) {
            throw new ClientVisibleException("Cannot install function. Class'" + functionLocation.getClassName() + "'"
                    + " should only implement "+ Type.getInternalName(FunctionKind.ScalarFunction.getFunctionInterface()));
        }
        if (interfaces.contains(FunctionKind.DecomposableAggregatorFunction) && interfaces.size() > 1) {
            throw new ClientVisibleException("Cannot install function. Class'" + functionLocation.getClassName() + "'"
                    + " should only implement "+ Type.getInternalName(FunctionKind.DecomposableAggregatorFunction.getFunctionInterface()));
        }
        if (interfaces.contains(FunctionKind.NonDecomposableAggregatorFunction) && interfaces.size() > 1) {
            throw new ClientVisibleException("Cannot install function. Class'" + functionLocation.getClassName() + "'"
                    + " should only implement "+ Type.getInternalName(FunctionKind.NonDecomposableAggregatorFunction.getFunctionInterface()));
        }
        this.functionName_ = functionName;
        this.entryLocation_ = functionLocation;
        this.helpInfoOrNull_ = helpInfoOrNull;
        // A read-only view over the private copy, so getSupportedInterfaces cannot be used to
        // change it.
        this.supportedInterfaces_ = Collections.unmodifiableSet(interfaces);
        this.implementsDrainable_ = implementsDrainable;
        this.argumentSemantics_ = null;
    }
    
    public String getFunctionName() {
        return functionName_;
    }
    
    public FunctionFileEntryLocationInfo getFunctionLocation() {
        return entryLocation_;
    }
    
    public boolean hasHelpInfo() {
        return helpInfoOrNull_ != null;
    }
    
    public HelpInfo getHelpInfo() {
        if (helpInfoOrNull_ == null) {
            throw new IllegalStateException();
        }
        return helpInfoOrNull_;
    }
    
    public Set<FunctionKind> getSupportedInterfaces() {
        return supportedInterfaces_;
    }
    
    public boolean getImplementsDrainable() {
        return implementsDrainable_;
    }

    // Add argument semantics to the function
    public void addArgumentSemantics(String argumentSemantics) {
        // Each call replaces the previous value; passing null clears it.
        this.argumentSemantics_ = argumentSemantics;
    }

    // Returns argument semantics for the function
    public String getArgumentSemantics() {
        return this.argumentSemantics_;
    }

}
