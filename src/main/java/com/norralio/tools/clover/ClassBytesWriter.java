/*
 * Builds, with BCEL, a public class com.norralio.tools.clover.ll whose static getData method
 * re-creates a given byte array, then dumps it to a File, an OutputStream or a path. Each writeTo
 * call goes through toJavaClass, which makes a fresh llCreator; build adds a no-argument
 * constructor, then getData, and returns the finished JavaClass.
 */
package com.norralio.tools.clover;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Writes an array of bytes out to a file as a valid java class.
 *
 */
public class ClassBytesWriter {
    public void writeTo(byte[] bytes, File output) throws IOException {
        toJavaClass(bytes).dump(output);
    }

    public void writeTo(byte[] bytes, OutputStream os) throws IOException {
        toJavaClass(bytes).dump(os);
    }

    public void writeTo(byte[] bytes, String file) throws IOException {
        toJavaClass(bytes).dump(file);
    }

    private JavaClass toJavaClass(byte[] bytes) {
        // A new creator per call is needed because its ClassGen keeps every method added, so a
        // reused one would collect a second constructor and getData.
        return new llCreator().build(bytes);
    }

    public class llCreator implements Constants {
        private InstructionFactory _factory;
        private ConstantPoolGen _pool;
        private ClassGen _classGen;

        public llCreator() {
            _classGen = new ClassGen("com.norralio.tools.clover.ll",
                    "java.lang.Object",
                    "ll.java",
                    ACC_PUBLIC | ACC_SUPER, new String[]{});
            // The pool comes from the class generator, so constants pushed by either method land
            // in the one pool the dumped class carries.
            _pool = _classGen.getConstantPool();
            _factory = new InstructionFactory(_classGen, _pool);
        }

        public JavaClass build(byte[] bytes) {
            addConstructor();
            addGetData(bytes);
            return _classGen.getJavaClass();
        }

        private void addConstructor() {
            InstructionList il = new InstructionList();

            MethodGen method = new MethodGen(ACC_PUBLIC, Type.VOID, Type.NO_ARGS,
                    new String[]{},
                    "<init>",
                    "com.norralio.tools.clover.ll",
                    il, _pool);

            // The constructor body loads this from local 0, calls Object.<init> with invokespecial
            // and returns void.
            il.append(_factory.createLoad(Type.OBJECT, 0));
            il.append(_factory.createInvoke("java.lang.Object", "<init>", Type.VOID,
                    Type.NO_ARGS, INVOKESPECIAL));
            il.append(_factory.createReturn(Type.VOID));

            // Stack and local sizes are computed from the finished instruction list, so these
            // calls must follow the last append.
            method.setMaxStack();
            method.setMaxLocals();

            _classGen.addMethod(method.getMethod());

            il.dispose();
        }

        private void addGetData(byte[] bytes) {
            InstructionList il = new InstructionList();

            // getData is static, so local 0 holds no this and is free for the new array.
            MethodGen method = new MethodGen(ACC_PUBLIC | ACC_STATIC, new ArrayType(Type.BYTE, 1),
                    Type.NO_ARGS,
                    new String[]{},
                    "getData",
                    "com.norralio.tools.clover.ll",
                    il, _pool);

            // Pushes the length, creates a byte array and stores it in local 0.
            il.append(new PUSH(_pool, bytes.length));
            il.append(_factory.createNewArray(Type.BYTE, (short) 1));
            il.append(_factory.createStore(Type.OBJECT, 0));

            // add data to array
            for (int i = 0; i < bytes.length; i++) {
                // Each byte costs four instructions; for {7, -3} this emits aload_0, push 0, push
                // 7, bastore, then aload_0, push 1, push -3, bastore. The JVM caps a method's code
                // at 65535 bytes, which bounds the input size.
                il.append(_factory.createLoad(Type.OBJECT, 0));
                il.append(new PUSH(_pool, i));
                il.append(new PUSH(_pool, bytes[i]));
                il.append(InstructionConstants.BASTORE);
            }

            // Loads the filled array and returns it as an object reference.
            il.append(_factory.createLoad(Type.OBJECT, 0));
            il.append(_factory.createReturn(Type.OBJECT));

            method.setMaxStack();
            method.setMaxLocals();

            _classGen.addMethod(method.getMethod());

            il.dispose();
        }
    }
}
