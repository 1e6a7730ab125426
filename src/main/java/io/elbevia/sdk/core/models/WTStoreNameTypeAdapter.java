/*
 * Gson adapter that writes a WTStoreName as its getValue string and reads a JSON string back
 * through WTStoreName.Companion.fromString. A null store name is written as JSON null.
 */
package io.elbevia.sdk.core.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class WTStoreNameTypeAdapter extends TypeAdapter<WTStoreName> {
    @Override
    public void write(JsonWriter out, WTStoreName storeName) throws IOException {
        Intrinsics.checkNotNullParameter(out, "out");
        if (storeName == null) {
            out.nullValue();
        } else {
            out.value(storeName.getValue());
        }
    }

    @Override
    public WTStoreName read(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "");
        // nextString also accepts a JSON number token as text, but a JSON null token makes Gson
        // throw instead of giving null.
        String value = reader.nextString();
        // Turns the value read into a WTStoreName with the fromString factory method
        return WTStoreName.Companion.fromString(value);
    }
}
