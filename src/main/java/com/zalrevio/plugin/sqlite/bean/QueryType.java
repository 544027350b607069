/*
 * Classifies SQL text by its first word into one of these constants, falling back to other.
 */
package com.zalrevio.plugin.sqlite.bean;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum QueryType {
    update, insert, delete, select, begin, commit, rollback, other;

    private static final Pattern FIRST_WORD = Pattern.compile("^[\\s;]*([^\\s;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Leading whitespace and semicolons are skipped, so " ;Select x" gives select. "SELECT*FROM t"
     * yields the word select*from and so other. Text with no word throws.
     */
    public static QueryType getType(String sql) {
        Matcher matcher = FIRST_WORD.matcher(sql);
        if (matcher.find()) {
            try {
                String word = matcher.group(1);
                if (word.length() == 0) {
                    throw new RuntimeException("query not found");
                }
                return QueryType.valueOf(word.toLowerCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                return QueryType.other;
            }
        } else {
            throw new RuntimeException("query not found");
        }
    }
}
