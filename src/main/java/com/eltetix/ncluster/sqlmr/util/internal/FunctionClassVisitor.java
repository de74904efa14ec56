package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.Drainable;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.HelpInfo;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A class visitor that gathers interesting information about a class.
 * The {@link #getClassName} method returns the JVM internal name for the class;
 * that is, the name with periods ('.') replaced by slashes ('/').
 * <p>
 * To run the class visitor, do:
 * <pre>
 *     // Load the class data from an InputStream.
 *     InputStream in = ....:
 *     ClassReader reader = new ClassReader(in);
 *
 *     // Create a FunctionClassVisitor and feed it.
 *     FunctionClassVisitor visitor = new FunctionClassVisitor();
 *     reader.accept(visitor, FunctionClassVisitor.getClassReaderFlags());
 *
 *     // Analyze the FunctionClassVisitor.
 *     assert visitor.getImplementsDrainable();
 * </pre>
 * </p>
 * <p>
 * This class is named "Function" class visitor because
 * it's tailored to finding stuff of interest in the class
 * declaration of Java SQL/MapReduce function classes.
 * </p>
 *
 */

public final class FunctionClassVisitor extends ClassVisitor {
    // ======================================
    // Private fields

    private boolean done_ = false;
    /**
     * Set by visit to the JVM internal name, for example "com/x/MyFunc" for the class
     * com.x.MyFunc.
     */
    private String className_ = null;
    /**
     * Stays null until visit runs. After that it is an EnumSet, which is empty when no function
     * interface is named in the implements list.
     */
    private Set<FunctionKind> functionKinds_ = null;
    private boolean implementsDrainable_ = false;
    /**
     * ASM calls visitOuterClass for the EnclosingMethod attribute, so this is set for local and
     * anonymous classes. Member classes are reported through visitInnerClass instead.
     */
    private boolean hasOuterClass_ = false;
    /**
     * Stays null unless a HelpInfo annotation is seen. A second such annotation would replace the
     * visitor for the first.
     */
    private FunctionHelpInfoVisitor helpInfoVisitorOrNull_ = null;

    // ======================================
    // Public methods

    /**
     * Creates a {@code FunctionClassVisitor} that can visit a class and
     * gather interesting information about the class.
     */

    public FunctionClassVisitor() {
        // Declares the ASM API version this visitor is written against.
        super(Opcodes.ASM9);
    }

    /**
     * Returns flags appropriate for the {@link ClassReader#accept} method.
     * Currently, these are defined as:
     * <pre>
     *     ClassReader.SKIP_CODE
     *         | ClassReader.SKIP_DEBUG
     *             | ClassReader.SKIP_FRAMES
     * </pre>
     * @return   The flags appropriate for the
     *            {@link ClassReader#accept} method.
     */
    public static int getClassReaderFlags() {
        // Only the class header, its interfaces and its class annotations are read. Code, frames
        // and debug data can therefore be skipped. Because of SKIP_DEBUG, visitSource is not
        // called.
        return   ClassReader.SKIP_CODE
                     | ClassReader.SKIP_DEBUG
                           | ClassReader.SKIP_FRAMES;
    }

    /**
     * Returns the class name for the visited class;
     * periods ('.') will have been replaced by slashes ('/').
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     * @return   The name of the visited class.
     */
    public String getClassName() {
        // Every getter throws IllegalStateException until visitEnd has run, which happens only
        // once ClassReader.accept has finished.
        requireDone(true);
        return className_;
    }

    /**
     * Tells whether the visited class has an enclosing (top-level) class.
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     * @return   Whether the visited class has an enclosing (top-level) class.
     */
    public boolean hasOuterClass() {
        requireDone(true);
        return hasOuterClass_;
    }
    /**
     * Returns information about the Java SQL/MapReduce interfaces
     * that this class implements. If the class is not a Java
     * SQL/MapReduce class, then an empty {@code Set} is returned.
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     * @return   A {@code Set} with the kinds of Java SQL/MapReduce
     *            functions that the class implements; it is empty
     *            if the class does not implement any
     *            Java SQL/MapReduce interfaces.
     */
    public Set<FunctionKind> getFunctionKinds() {
        requireDone(true);
        return functionKinds_;
    }

    /**
     * Returns whether the visited class implements the {@code Drainable} interface.
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     * @return   True iff the visited class implements the
     *            {@code Drainable} interface.
     */
    public boolean getImplementsDrainable() {
        requireDone(true);
        return implementsDrainable_;
    }

    /**
     * Tells whether the given class had an instance of {@code HelpInfo}.
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     * @return   whether the class had a {@code HelpInfo} instance.
     *
     * @see HelpInfo
     */
    public boolean hasHelpInfo() {
        requireDone(true);
        // A non-null value means the class carries a HelpInfo annotation. ASM fills that visitor
        // while it reads the annotation values.
        return helpInfoVisitorOrNull_ != null;
    }

    /**
     * Returns the {@code HelpInfo} object for the given class.
     * Throws {@code IllegalStateException} if no help information was given.
     * <p>
     * This method may only be called once the visiting is complete.
     * </p>
     *
     * @return   The help information gleaned from the class's
     *            {@code HelpInfo} annotation.
     *
     * @see HelpInfo
     */
    public HelpInfo getHelpInfo() {
        requireDone(true);
        if (helpInfoVisitorOrNull_ == null) {
            // Callers should check hasHelpInfo first.
            throw new IllegalStateException();
        }
        return helpInfoVisitorOrNull_.getHelpInfo();
    }

    // ====================================
    // ClassVisitor methods

    /** {@inheritDoc} */
    public void visit(int version, int access, String className,
                      String signature, String superName, String[] superInterfaces) {
        // Every callback requires done_ to be false. After visitEnd the visitor cannot be fed
        // another class, so use a new instance for each class.
        requireDone(false);
        //
        // Gather the class name.
        //
        className_ = className;
        //
        // Gather the super interface names into a Set for easy lookup.
        //
        Set<String> interfaceNames = new HashSet<String>();
        // Only the interfaces named directly in this class's implements list are seen. Interfaces
        // inherited through the superclass or other interfaces are not.
        for (String interfaceName : superInterfaces) {
            interfaceNames.add(interfaceName);
        }
        //
        // We use the 'implements' interface list to figure out which, if any,
        // Java SQL/MapReduce interfaces the class implements.
        //
        functionKinds_ = EnumSet.noneOf(FunctionKind.class);
        // Names are compared in internal form. A kind matches only when its interface appears
        // verbatim in the implements list.
        for (FunctionKind kind : EnumSet.allOf(FunctionKind.class)) {
            Class<?> kindInterface = kind.getFunctionInterface();
            String kindInterfaceName = Type.getInternalName(kindInterface);
            if (interfaceNames.contains(kindInterfaceName)) {
                functionKinds_.add(kind);
            }
        }
        //
        // We use the implements interface list to figure out whether
        // the class implements the Drainable interface.
        //
        String drainableInterfaceName = Type.getInternalName(Drainable.class);
        // The same rule applies: only Drainable declared directly on this class counts.
        implementsDrainable_ = interfaceNames.contains(drainableInterfaceName);
    }

    /** {@inheritDoc} */
    public void visitSource(String sourceFileName, String debug) {
        requireDone(false);
        //
        // Do nothing for now.
        //
    }

    /** {@inheritDoc} */
    public void visitOuterClass(String outerClassName, String name, String desc) {
        requireDone(false);
        hasOuterClass_ = true;
    }

    /**
     * {@inheritDoc}
     * Specifically, overridden to look for the {@code HelpInfo} annotation.
     */
    public AnnotationVisitor visitAnnotation(String annotationClassName,
                                             boolean runtimeVisible) {
        requireDone(false);
        AnnotationVisitor result;
        // The descriptor has the form "Lcom/eltetix/ncluster/sqlmr/HelpInfo;". The annotation is
        // matched whether or not it is visible at runtime.
        if (annotationClassName.equals(Type.getDescriptor(HelpInfo.class))) {
            helpInfoVisitorOrNull_ = new FunctionHelpInfoVisitor();
            result = helpInfoVisitorOrNull_;
        } else {
            // Returning null tells ASM to skip this annotation's values.
            result = null;
            //
            // Do nothing by default.
            //
        }
        return result;
    }

    /** {@inheritDoc} */
    public void visitAttribute(Attribute attribute) {
        requireDone(false);
        //
        // Do nothing for now.
        //
    }

    /** {@inheritDoc} */
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        requireDone(false);
        //
        // Do nothing for now.
        //
    }

    /** {@inheritDoc} */
    public FieldVisitor visitField(int access, String name, String desc,
                                   String signature, Object value) {
        requireDone(false);
        // Returning null makes ASM skip the field's contents.
        return null; // We have no interest in fields.
    }

    /** {@inheritDoc} */
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        requireDone(false);
        return null; // We have no interest in methods.
    }

    /** {@inheritDoc} */
    public void visitEnd() {
        requireDone(false);
        // ClassReader calls visitEnd after all other events, so the getters become usable only
        // after accept returns.
        done_ = true;
    }

    // ====================================
    // Private methods

    private void requireDone(boolean value) {
        // This is the single guard for the visiting phase (false) and the reading phase (true).
        if (done_ != value) {
            throw new IllegalStateException();
        }
    }
}
