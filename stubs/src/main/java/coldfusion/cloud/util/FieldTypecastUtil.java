package coldfusion.cloud.util;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import coldfusion.cloud.validator.FieldValidationFailedException;

/**
 * Stand-in for the ColdFusion server's FieldTypecastUtil: converts request values to the types of the
 * fields they set. A null value gives null; a value of the wrong kind throws FieldValidationFailedException.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return value.toString();
        }
        throw wrongType("a string", value, null);
    }

    public Integer getIntegerProperty(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return number(value).intValueExact();
        } catch (ArithmeticException e) {
            throw wrongType("an integer", value, e);
        }
    }

    public Long getLongProperty(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return number(value).longValueExact();
        } catch (ArithmeticException e) {
            throw wrongType("an integer", value, e);
        }
    }

    public Boolean getBooleanProperty(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return false;
            }
        }
        throw wrongType("a boolean", value, null);
    }

    /** An ISO-8601 instant (or a date, taken at midnight UTC), a java.util.Date or an Instant. */
    public Instant getInstantProperty(Object value) {
        if (value == null || value instanceof Instant) {
            return (Instant) value;
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Instant.parse(s);
            } catch (DateTimeParseException e) {
                try {
                    return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
                } catch (DateTimeParseException e2) {
                    throw wrongType("an ISO-8601 date", value, e2);
                }
            }
        }
        throw wrongType("a date", value, null);
    }

    /** The day of the given date, at midnight UTC. */
    public Instant getMidNightInstant(Object value) {
        Instant instant = getInstantProperty(value);
        return instant == null ? null : instant.truncatedTo(ChronoUnit.DAYS);
    }

    /** An ISO-8601 duration such as PT10M, or a Duration. */
    public Duration getDurationProperty(Object value) {
        if (value == null || value instanceof Duration) {
            return (Duration) value;
        }
        if (value instanceof String) {
            try {
                return Duration.parse(((String) value).trim());
            } catch (DateTimeParseException e) {
                throw wrongType("an ISO-8601 duration", value, e);
            }
        }
        throw wrongType("a duration", value, null);
    }

    public Map getMapProperty(Object value) {
        if (value == null || value instanceof Map) {
            return (Map) value;
        }
        throw wrongType("a struct", value, null);
    }

    public Map<String, Object> getStringObjectMapProperty(Object value) {
        return (Map<String, Object>) getMapProperty(value);
    }

    public List getListProperty(Object value) {
        if (value == null || value instanceof List) {
            return (List) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        throw wrongType("an array", value, null);
    }

    public List<String> getStringListProperty(Object value) {
        List list = getListProperty(value);
        if (list == null) {
            return null;
        }
        List<String> strings = new ArrayList<>();
        for (Object o : list) {
            strings.add(getStringProperty(o));
        }
        return strings;
    }

    public Set<String> getStringSetProperty(Object value) {
        List<String> list = getStringListProperty(value);
        return list == null ? null : new LinkedHashSet<>(list);
    }

    public Integer[] getIntegerArrayProperty(Object value) {
        List list = getListProperty(value);
        if (list == null) {
            return null;
        }
        Integer[] integers = new Integer[list.size()];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = getIntegerProperty(list.get(i));
        }
        return integers;
    }

    private BigDecimal number(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                throw wrongType("a number", value, e);
            }
        }
        throw wrongType("a number", value, null);
    }

    private static FieldValidationFailedException wrongType(String expected, Object value, Throwable cause) {
        return new FieldValidationFailedException("Expected " + expected + " but got "
                + (value instanceof String ? "\"" + value + "\"" : value.getClass().getSimpleName()), cause);
    }
}
