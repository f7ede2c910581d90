/*
 * Converts a serializable value to bytes and back with Java object streams; what deserialize
 * returns must be cast by the caller.
 */
package com.draratro.snei.np.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of a value (BackupPreferences' HashMap) to and from bytes.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] serialize(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(value);
        } finally {
            // Closing flushes the object stream's buffered data into the byte array, so
            // toByteArray must come after it.
            out.close();
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            // Throws ClassNotFoundException when the bytes name a class that is not present, and
            // IOException when they are not a serialized stream.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
