/*
 * Parses a typed run time such as "1:02.5", "1h 30m" or "45s clipped" into whole milliseconds plus
 * an optional trailing note. parse first splits the input into runs of characters of the same
 * kind, then walks the tokens. For each number, getTokenUnit looks ahead for a unit word, or for a
 * colon whose position among all colons decides the unit. A number that is the last token counts
 * as seconds. Empty input or "DNF" marks a DNF with no time, and humanize renders the result along
 * with penalties.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIPenalty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ParsedTime {

    /**
     * The dot counts as NUMBER, so "02.5" forms one token and BigDecimal later reads its fraction.
     */
    private enum TokenType { NUMBER, STRING, SPACE, SEPARATOR };

    private enum TokenUnit {
        /**
         * Milliseconds per unit, e.g. HR is 60*60*1000 = 3,600,000.
         */
        HR(60*60*1000),
        MIN(60*1000),
        SEC(1000),
        ;
        public final int ms;
        TokenUnit(int ms) {
            this.ms = ms;
        }
    }

    private final String input;
    private boolean isValid;
    private boolean isDNF;
    private Integer timeMS;
    private String note;

    /**
     * Total colons in the whole input, counted during tokenizing before any unit is chosen;
     * getTokenUnit needs it to tell "m:s" from "h:m:s".
     */
    private int separatorCount = 0;

    public ParsedTime(String input) {
        this.input = input;
    }

    public ParsedTime parse() {
        isValid = true;
        timeMS = null;
        note = null;
        if (input.length() == 0 || input.equalsIgnoreCase("DNF")) {
            isDNF = true;
            return this;
        }

        // Starts at zero so each number's milliseconds can be added; the DNF path above leaves
        // timeMS null instead.
        timeMS = 0;

        List<Token> tokens = new ArrayList<>();
        StringBuilder currentToken = null;
        TokenType currentTokenType = null;
        for (char c : input.toCharArray()) {
            TokenType tokenType = getTokenType(c);
            if (tokenType == TokenType.SEPARATOR) {
                ++separatorCount;
            }
            if (currentToken == null) {
                // Adjacent characters of the same type join into one token, e.g. "1:02.5" becomes
                // NUMBER "1", SEPARATOR ":", NUMBER "02.5".
                currentToken = new StringBuilder("" + c);
                currentTokenType = tokenType;
            }
            else {
                if (tokenType == currentTokenType) {
                    currentToken.append(c);
                }
                else {
                    tokens.add(new Token(currentTokenType, currentToken.toString()));
                    currentToken = new StringBuilder("" + c);
                    currentTokenType = tokenType;
                }
            }
        }
        if (currentToken != null) {
            tokens.add(new Token(currentTokenType, currentToken.toString()));
        }


        int separatorsSeen = 0;
        TokenUnit unit = null;
        for (int i = 0; i < tokens.size(); ++i) {
            Token token = tokens.get(i);
            switch (token.type) {
                case NUMBER:
                    try {
                        // For "1:02.5", the first number finds the single colon with none seen
                        // yet, so MIN gives 60000; then "02.5" is the last token, so SEC gives
                        // 2500, for 62500 in total.
                        DetermineTokenUnitResponse response = getTokenUnit(tokens, token, i, separatorsSeen);
                        BigDecimal value = new BigDecimal(token.value);
                        // Fractions below a millisecond are dropped by toBigInteger, e.g. 1.2345
                        // seconds gives 1234.
                        this.timeMS += value.multiply(new BigDecimal(response.unit.ms)).toBigInteger().intValue();
                        unit = response.unit;
                        // Jumps to the token that fixed the unit, so the loop's ++i moves past a
                        // unit word such as "h" and it is never read as a note.
                        i = response.index;
                        // The separator that determined the unit is skipped by the loop, so count it here
                        if (tokens.get(i).type == TokenType.SEPARATOR) {
                            ++separatorsSeen;
                        }
                    } catch (InvalidFormatException | NumberFormatException e) {
                        this.isValid = false;
                        return this;
                    }
                    break;
                case SPACE:
                case STRING:
                    // Text counts as a note only after a seconds value, and spaces are kept, so
                    // "45s clipped" yields the note " clipped". Text after hours or minutes is
                    // dropped.
                    if (unit == TokenUnit.SEC) {
                        if (this.note == null) {
                            this.note = token.value;
                        }
                        else {
                            this.note += token.value;
                        }
                    }
                    break;
                case SEPARATOR:
                    ++separatorsSeen;
                    break;
            }
        }

        return this;
    }

    public Integer getTimeMS() {
        return this.timeMS;
    }

    public String getNote() {
        return note;
    }

    public boolean isValid() {
        return isValid;
    }

    public String humanize(List<UIPenalty> penalties) {
        if (!isValid) {
            return "Invalid time!";
        }
        if (isDNF) {
            return "DNF";
        }
        // The note is not part of the humanized text; only the time and the penalty suffix are
        // shown.
        return Durations.humanReadableFormat(timeMS, Durations.Format.HMS) + UIPenalty.humanReadableFormat(penalties);
    }

    public static class InvalidFormatException extends Exception {}
    private static class DetermineTokenUnitResponse {
        final TokenUnit unit;
        final int index;
        private DetermineTokenUnitResponse(TokenUnit unit, int index) {
            this.unit = unit;
            this.index = index;
        }
    }

    private static TokenType getTokenType(char c) {
        if (c == '.') {
            return TokenType.NUMBER;
        }
        else if (c == ':'){
            return TokenType.SEPARATOR;
        }
        else if (c == ' ') {
            return TokenType.SPACE;
        }
        else if (Character.isDigit(c)) {
            return TokenType.NUMBER;
        }
        else {
            return TokenType.STRING;
        }
    }

    /**
     * Scans forward from the number itself and returns the first token that fixes a unit, with its
     * index. Unrecognized words and spaces are passed over. A number that is not last, such as the
     * "1" in "1 2", decides nothing, so "1 2" runs off the end and throws. "45 cone" throws too,
     * because "cone" is not a unit word.
     */
    private DetermineTokenUnitResponse getTokenUnit(List<Token> tokens, Token number, int currentIndex, int separatorsSeen) throws InvalidFormatException {
        for (int i = currentIndex; i < tokens.size(); ++i) {
            Token token = tokens.get(i);
            switch (token.type) {
                case STRING:
                    String tok = token.value.toLowerCase().trim();
                    if (tok.equals("h") || tok.equals("hr") || tok.startsWith("hour")) {
                        return new DetermineTokenUnitResponse(TokenUnit.HR, i);
                    }
                    else if (tok.equals("m") || tok.equals("min") || tok.startsWith("minute")) {
                        return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
                    }
                    else if (tok.equals("s") || tok.startsWith("sec")) {
                        return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
                    }
                    break;
                case SPACE:
                    break;
                case NUMBER:
                    if (i == tokens.size() - 1) {
                        if (token == number) {
                            return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
                        }
                    }
                    break;
                case SEPARATOR:
                    // With one colon, the number before it is minutes and any later colon means
                    // seconds; with two colons, positions 0, 1 and 2 map to hours, minutes and
                    // seconds.
                    if (separatorCount == 1) {
                        if (separatorsSeen == 0) {
                            return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
                        }
                        else {
                            return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
                        }
                    }
                    else if (separatorCount == 2) {
                        if (separatorsSeen == 0) {
                            return new DetermineTokenUnitResponse(TokenUnit.HR, i);
                        }
                        else if (separatorsSeen == 1) {
                            return new DetermineTokenUnitResponse(TokenUnit.MIN, i);
                        }
                        else {
                            return new DetermineTokenUnitResponse(TokenUnit.SEC, i);
                        }
                    }
                    else {
                        // Three or more colons make the whole input invalid through parse's catch.
                        throw new InvalidFormatException();
                    }
            }
        }

        throw new InvalidFormatException();
    }

    private static class Token {
        final TokenType type;
        final String value;
        private Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

}
