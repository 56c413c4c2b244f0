/*
 * Reads a JSON string as a LocalDateTime, accepting an ISO date-time with a T, the same with a
 * space, or a bare ISO date. Null or blank text yields null; otherwise three parses run in order,
 * and only the last failure raises Jackson's weird-string error.
 */
package com.weldanex.common.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalDateTime 灵活反序列化器：支持不同日期格式解析
 */
public class FlexibleLocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

    private static final DateTimeFormatter SPACE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String value = parser.getValueAsString();
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.contains(" ")) {
            // Every space becomes T, so text shaped like yyyy-MM-dd HH:mm:ss turns into
            // yyyy-MM-ddTHH:mm:ss and succeeds on the first ISO parse.
            trimmed = trimmed.replace(' ', 'T');
        }
        try {
            return LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (DateTimeParseException e) {
            // fallthrough
        }
        try {
            return LocalDateTime.parse(value.trim(), SPACE_FORMAT);
        } catch (DateTimeParseException e) {
            // fallthrough
        }
        try {
            // A date with no time, such as yyyy-MM-dd alone, is taken at the start of that day,
            // 00:00.
            return LocalDate.parse(value.trim(), DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
        } catch (DateTimeParseException e) {
            throw context.weirdStringException(value, LocalDateTime.class,
                    "无法解析日期时间，支持 yyyy-MM-ddTHH:mm:ss 或 yyyy-MM-dd HH:mm:ss");
        }
    }
}
