// Stand-in for the server API's description of a stream: its qualified name and schema. The hash
// object identifies the stream: the hash of its name and schema.
package com.melnodor.sb;

import com.melnodor.sb.util.ByteString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StreamProperties implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Schema schema;

    public StreamProperties(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }

    public ByteString getHashObject() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(name.getBytes(StandardCharsets.UTF_8));
            return new ByteString(md.digest(schema.getHash()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
