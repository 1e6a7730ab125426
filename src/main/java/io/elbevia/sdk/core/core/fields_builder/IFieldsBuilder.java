package io.elbevia.sdk.core.core.fields_builder;

import W3.d_2;

public interface IFieldsBuilder {
    Object build(boolean isTakingLongTime, d_2 continuation);
}
