/*
 * Collects the attribute values of a HelpInfo annotation while ASM reads a class file, then turns
 * them into a FunctionHelpInfoValue. ASM calls visit once for each attribute and visitEnd once at
 * the end. getHelpInfo may be called only after visitEnd, and no visit call is accepted after it.
 * Unknown, enum, nested-annotation and array attributes are reported on standard output and
 * otherwise ignored.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.HelpInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A concrete ASM AnnotationVisitor to visit a HelpInfo annotation, for internal use only.
 */
public final class FunctionHelpInfoVisitor extends AnnotationVisitor {

    public FunctionHelpInfoVisitor() {
        super(Opcodes.ASM9);
    }

    /** Set true once visitEnd() is called. */
    private boolean done_ = false;
    
    /**
     * Text attributes start as null; because the value constructor rejects nulls, getHelpInfo
     * fails unless the annotation sets each of these five.
     */
    private String usageSyntax_ = null;

    private String shortDescription_ = null;

    private String longDescription_ = null;

    private String inputColumns_ = null;

    private String outputColumns_ = null;
    
    private String author_ = null;
    
    /**
     * Defaults for attributes a class file may leave out, since ASM reports only the values
     * written into the annotation: an empty version, API version 6 and SharedProcess mode.
     */
    private String version_ = "";
    
    private int apiVersion_ = 6;
    
    private String executionMode_ = "SharedProcess";

    /**
     * Returns a new HelpInfo value.
     * Requires: `visitEnd()` has been called on this visitor.
     */
    public HelpInfo getHelpInfo() {
        requireDone(true);
        return new FunctionHelpInfoValue(usageSyntax_,
                shortDescription_,
                longDescription_,
                inputColumns_,
                outputColumns_,
                author_,
                version_,
                apiVersion_,
                executionMode_);
    }
    
    @Override
    public void visit(final String name, final Object value) {
        requireDone(false);
        // Dispatches on the attribute name; each cast assumes the attribute's declared type, so a
        // value of any other type raises ClassCastException.
        if (name.equals("usageSyntax")) {
            usageSyntax_ = (String) value;
        } else if (name.equals("shortDescription")) {
            shortDescription_ = (String) value;
        } else if (name.equals("longDescription")) {
            longDescription_ = (String) value;
        } else if (name.equals("inputColumns")) {
            inputColumns_ = (String) value;
        } else if (name.equals("outputColumns")) {
            outputColumns_ = (String) value;
        } else if (name.equals("author")) {
            author_ = (String) value;
        } else if (name.equals("version")) {
            version_ = (String) value;
        } else if (name.equals("apiVersion")) {
            // Example: an apiVersion of 7 is stored and then rejected with a
            // ClientVisibleException that names 7 and 6; any value up to 6 is accepted.
            apiVersion_ = (Integer) value;
            // API versions newer than 6 are not supported.
            if (apiVersion_ > 6) {
                throw new ClientVisibleException("SQL-MR Function expects API Version " + apiVersion_ + " but current version is " + 6);
            }
            
        } else if (name.equals("executionMode")) {
            executionMode_ = (String) value;
        } else {
            System.out.println("WARNING[FunctionHelpInfoVisitor]: No operation performed for "
                    + "unknown attribute: " + name);
        }
    }

    @Override
    public void visitEnum(final String name, final String desc, final String value) {
        // The warning is printed before the state check, so a call after visitEnd still prints it
        // and then throws IllegalStateException.
        System.out.println("WARNING[FunctionHelpInfoVisitor]: No operation performed for unknown attribute: "
                +name);
        requireDone(false);
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, final String desc) {
        System.out.println("WARNING[FunctionHelpInfoVisitor]: No operation performed for unknown attribute: "
                +name);
        requireDone(false);
        // Returning null tells ASM to skip the contents of the nested value.
        return null;
    }

    @Override
    public AnnotationVisitor visitArray(final String name) {
        System.out.println("WARNING[FunctionHelpInfoVisitor]: No operation performed for unknown attribute: "
                +name);
        requireDone(false);
        return null;
    }

    @Override
    public void visitEnd() {
        // A second visitEnd call throws, because done_ is already true.
        requireDone(false);
        done_ = true;
    }

    private void requireDone(boolean value) {
        if (done_ != value)
            throw new IllegalStateException();
    }
}
