package io.elbevia.sdk.core.models;

import T3.m_2;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import q4.g_2;
import q4.i_2;

public final class WTEventValidator {
    public static final WTEventValidator INSTANCE = new WTEventValidator();

    private static final int MAX_LENGTH = 50;

    private static final List<g_2> SQL_INJECTION_PATTERNS = m_2.l0(new g_2("\\b(SELECT|INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|EXEC|UNION|SCRIPT)\\b", 0), new g_2("", 0), new g_2("", 0), new g_2("(\";|\"|')\\s*(OR|AND|UNION|SELECT|INSERT|UPDATE|DELETE)", 0), new g_2("", 0), new g_2("\\bunion\\b.*\\bselect\\b", 0), new g_2("(sleep\\(|waitfor\\s+delay)", 0));

    private static final List<g_2> SCRIPT_INJECTION_PATTERNS = m_2.l0(new g_2("<script[^>]*>.*?</script>", 0), new g_2("javascript:", 0), new g_2("on(load|click|error|focus|blur|change|submit|mouseover|keyup|keydown)\\s*=", 0), new g_2("<iframe[^>]*>.*?</iframe>", 0), new g_2("<object[^>]*>.*?</object>", 0), new g_2("<embed[^>]*>", 0), new g_2("vbscript:", 0), new g_2("expression\\s*\\(", 0), new g_2("<svg[^>]*on\\w+\\s*=", 0), new g_2("data:text/html", 0));

    private static final List<Character> DANGEROUS_CHARS = m_2.l0(new Character[]{});

    private WTEventValidator() {}

    private final boolean containsDangerousChars(String value) {
        List<Character> list = DANGEROUS_CHARS;
        if (list == null || !list.isEmpty()) {
            for (Character item : list) {
                char c = item.charValue();
                if (i_2.j0(value, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean containsSQLInjection(String value) {
        List<g_2> list = SQL_INJECTION_PATTERNS;
        if (list == null || !list.isEmpty()) {
            for (g_2 pattern : list) {
                h4.i_2.e(value, "input");
                if (pattern.i.matcher(value).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean containsScriptInjection(String value) {
        List<g_2> list = SCRIPT_INJECTION_PATTERNS;
        if (list == null || !list.isEmpty()) {
            for (g_2 pattern : list) {
                h4.i_2.e(value, "input");
                if (pattern.i.matcher(value).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean isMaliciousContent(String value) {
        String decoded;
        if (containsSQLInjection(value)) return true;
        if (containsScriptInjection(value)) return true;
        if (containsDangerousChars(value)) return true;
        try {
            decoded = URLDecoder.decode(value, "UTF-8");
            if (!h4.i_2.a(decoded, value)) {
                h4.i_2.b(decoded);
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
        h4.i_2.e(key, "key");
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
        h4.i_2.e(value, "value");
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
        if (params != null) {
            for (Map.Entry<String, EventParam> entry : params.entrySet()) {
                String key = entry.getKey();
                EventParam eventParam = entry.getValue();
                INSTANCE.validateKey(key);
                Object rawValue = eventParam.getValueItem$elbevia_core_release();
                INSTANCE.validateValue(rawValue);
            }
        }
    }
}
