package io.elbevia.sdk.core.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import h4.i_2;

import java.io.IOException;

public final class WTStoreNameTypeAdapter extends TypeAdapter<WTStoreName> {
    @Override
    public void write(JsonWriter out, WTStoreName storeName) throws IOException {
        i_2.e(out, "out");
        if (storeName == null) {
            out.nullValue();
        } else {
            out.value(storeName.getValue());
        }
    }

    @Override
    public WTStoreName read(JsonReader reader) throws IOException {
        i_2.e(reader, "");
        String value = reader.nextString();
        i_2.b(value);
        // Chuyển giá trị nhận được sang WTStoreName dùng factory method fromString
        return WTStoreName.Companion.fromString(value);
    }
}
