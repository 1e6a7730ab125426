/*
 * Declares no fields or methods; the class body is empty.
 */
package io.elbevia.sdk.core.models;

public final class TypesKt {
}
