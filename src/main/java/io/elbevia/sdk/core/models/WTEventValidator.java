package io.elbevia.sdk.core.models;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class WTEventValidator {
    public static final WTEventValidator INSTANCE = new WTEventValidator();

    private static final int MAX_LENGTH = 50;

    /**
     * A text is flagged if any pattern matches anywhere in it. The word boundaries keep a key such
     * as SELECTED from matching SELECT.
     */
    private static final List<Regex> SQL_INJECTION_PATTERNS = CollectionsKt.listOf(new Regex("\\b(SELECT|INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|EXEC|UNION|SCRIPT)\\b"), new Regex("(\";|\"|')\\s*(OR|AND|UNION|SELECT|INSERT|UPDATE|DELETE)"), new Regex("\\bunion\\b.*\\bselect\\b"), new Regex("(sleep\\(|waitfor\\s+delay)"));

    /**
     * These patterns cover paired tags, javascript: and vbscript: schemes, inline on-handlers and
     * CSS expression(). As with the SQL list, one match anywhere in the text is enough.
     */
    private static final List<Regex> SCRIPT_INJECTION_PATTERNS = CollectionsKt.listOf(new Regex("<script[^>]*>.*?</script>"), new Regex("javascript:"), new Regex("on(load|click|error|focus|blur|change|submit|mouseover|keyup|keydown)\\s*="), new Regex("<iframe[^>]*>.*?</iframe>"), new Regex("<object[^>]*>.*?</object>"), new Regex("<embed[^>]*>"), new Regex("vbscript:"), new Regex("expression\\s*\\("), new Regex("<svg[^>]*on\\w+\\s*="), new Regex("data:text/html"));

    /**
     * containsDangerousChars flags a text if it contains any character listed here, compared
     * case-sensitively.
     */
    private static final List<Character> DANGEROUS_CHARS = CollectionsKt.listOf(new Character[]{});

    private WTEventValidator() {}

    private final boolean containsDangerousChars(String value) {
        for (Character item : DANGEROUS_CHARS) {
            if (StringsKt.contains(value, item, false)) {
                return true;
            }
        }
        return false;
    }

    private final boolean containsSQLInjection(String value) {
        for (Regex pattern : SQL_INJECTION_PATTERNS) {
            if (pattern.containsMatchIn(value)) {
                return true;
            }
        }
        return false;
    }

    private final boolean containsScriptInjection(String value) {
        for (Regex pattern : SCRIPT_INJECTION_PATTERNS) {
            if (pattern.containsMatchIn(value)) {
                return true;
            }
        }
        return false;
    }

    private final boolean isMaliciousContent(String value) {
        if (containsSQLInjection(value)) return true;
        if (containsScriptInjection(value)) return true;
        if (containsDangerousChars(value)) return true;
        // Runs only after the direct checks pass. The text is URL-decoded and, if decoding changed
        // it, the whole check runs again, so each encoded layer is inspected: javascript%253A
        // becomes javascript%3A, then javascript:, which a script pattern flags.
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            if (!decoded.equals(value)) {
                return isMaliciousContent(decoded);
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Validates a key
     * @param key Key to validate
     * @throws WTEventValidationException if key is not valid
     */
    public final void validateKey(String key) throws WTEventValidationException {
        Intrinsics.checkNotNullParameter(key, "key");
        // Checks run in this order, so an empty or over-long key is reported before the
        // reserved-name and content checks; a 51-character key fails on length alone.
        if (key.length() == 0) {
            throw new WTEventValidationException("Key must be a non-empty string");
        } else if (key.length() > MAX_LENGTH) {
            throw new WTEventValidationException("Key length must not exceed " + MAX_LENGTH + " characters");
        } else if (key.equals("no_parameters")) {
            throw new WTEventValidationException("Key cannot be 'no_parameters'");
        } else if (isMaliciousContent(key)) {
            throw new WTEventValidationException("Key '" + key + "' is not valid. Please use different characters");
        }
    }

    /**
     * Validates a value
     * @param value Value to validate
     * @throws WTEventValidationException if value is not valid
     */
    public final void validateValue(Object value) throws WTEventValidationException {
        Intrinsics.checkNotNullParameter(value, "value");
        // Length and content are judged on the toString form: a Double 12.5 is checked as "12.5"
        // and a Boolean as "true" or "false".
        String valueStr = value.toString();
        if (valueStr.length() > MAX_LENGTH) {
            throw new WTEventValidationException("Value length must not exceed " + MAX_LENGTH + " characters");
        } else if (isMaliciousContent(valueStr)) {
            throw new WTEventValidationException("Value '" + value + "' is not valid. Please use different characters");
        }
    }

    /**
     * Validates a complete parameters map
     * @param params Parameters map to validate
     * @throws WTEventValidationException if any key-value pair is not valid
     */
    public final void validateParams(Map<String, EventParam> params) throws WTEventValidationException {
        // A null map counts as having no parameters. Otherwise validation stops at the first bad
        // entry in the map's iteration order, and later entries are not checked.
        if (params != null) {
            for (Map.Entry<String, EventParam> entry : params.entrySet()) {
                String key = entry.getKey();
                EventParam eventParam = entry.getValue();
                validateKey(key);
                validateValue(eventParam.getValueItem());
            }
        }
    }
}
