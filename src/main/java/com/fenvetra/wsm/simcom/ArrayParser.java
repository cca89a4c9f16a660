/*
 * Parses one flat list written in braces, such as {"a", 1.5, true}, into the text of its elements,
 * in order. parse resets the cursor over the input and hands control to readArray, which pulls
 * tokens one at a time through readToken. readToken dispatches on the first character to
 * readNumber, readString or lookAHead, and each of these advances the shared position and leaves
 * the element text in currentToken_. A false result from any step ends the parse with false.
 * Nested lists are rejected, and text after the closing brace is not examined.
 */
package com.fenvetra.wsm.simcom;

import java.util.LinkedList;
import java.util.List;

public class ArrayParser {
	private String src_;
    /**
     * Index of the next unread character, advanced by every token reader; endPos_ holds the input
     * length.
     */
    private int currentPos_;
    private int endPos_;
    /**
     * Kind of the last token read and, for numbers, strings and booleans only, its text; braces
     * and commas leave currentToken_ holding the previous value.
     */
    Token currentTokenType_;
    String currentToken_;
    /**
     * Elements collected by the latest parse; each call makes a new list, so a failed parse leaves
     * the elements read before the failure.
     */
    private LinkedList<String> doc_;
    
    /**
     * Returns true only when the input, after optional white space, opens with a brace and a
     * well-formed list follows; empty or all-blank input gives false.
     */
    public boolean parse(final String s) {
        src_ = s;
        currentPos_ = 0;
        endPos_ = src_.length();
        doc_ = new LinkedList<String>();
        skipWhiteSpace();
        if (!readToken()) {
            return false;
        }
        switch (currentTokenType_) {
            case TokenBeginArray:
                return readArray(doc_);
            default: {
                return false;
            }
        }
    }
    
    /**
     * Returns the list from the latest parse call, or null if parse has never run.
     */
    public List<String> document() {
        return doc_;
    }
    
    private enum Token {
        TokenBeginArray, TokenEndArray, TokenComma, TokenString, TokenNumber, TokenBool, TokenEnd;
    }
    
    /**
     * Returns false at end of input or on a character that starts no token. A word beginning with
     * f or t must spell false or true exactly; in "trueish" the true is read and the following i
     * then fails as the next token.
     */
    private boolean readToken() {
        skipWhiteSpace();
        boolean isOk = true;
        if (currentPos_ == endPos_) {
            return false;
        }
        final char c = src_.charAt(currentPos_);
        switch (c) {
            case '{': {
                currentTokenType_ = Token.TokenBeginArray;
                ++currentPos_;
                return isOk;
            }
            case '}': {
                currentTokenType_ = Token.TokenEndArray;
                ++currentPos_;
                return isOk;
            }
            case ',': {
                currentTokenType_ = Token.TokenComma;
                ++currentPos_;
                return isOk;
            }
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            // A leading minus also starts a number. readNumber takes any run of digits, signs,
            // dots and exponent letters without checking that it forms a valid number, so "1e-3"
            // is one token and conversion is left to the caller.
            case '-': {
                currentTokenType_ = Token.TokenNumber;
                isOk = readNumber();
                return isOk;
            }
            case '\"': {
                currentTokenType_ = Token.TokenString;
                isOk = readString();
                return isOk;
            }
            case 'f': {
                currentTokenType_ = Token.TokenBool;
                isOk = lookAHead("false");
                if (isOk) {
                    currentToken_ = "false";
                    currentPos_ += 5;
                }
                return isOk;
            }
            case 't': {
                currentTokenType_ = Token.TokenBool;
                isOk = lookAHead("true");
                if (isOk) {
                    currentToken_ = "true";
                    currentPos_ += 4;
                }
                return isOk;
            }
            default: {
                isOk = false;
                return isOk;
            }
        }
    }
    
    void skipWhiteSpace() {
        while (currentPos_ != endPos_ && Character.isWhitespace(src_.charAt(currentPos_))) {
            ++currentPos_;
        }
    }
    
    /**
     * Called just after the opening brace. Accepts {} and value, comma, value sequences ending in
     * a closing brace; a comma before the brace, as in {1,}, or a missing comma, as in {1 2},
     * returns false. Values are appended to doc_, the same list parse passes in.
     */
    boolean readArray(final LinkedList<String> doc) {
        skipWhiteSpace();
        if (!readToken()) {
            return false;
        }
        if (currentTokenType_ == Token.TokenEndArray) {
            return true;
        }
        while (true) {
            switch (currentTokenType_) {
                case TokenBool:
                case TokenNumber:
                case TokenString: {
                    doc_.add(currentToken_);
                    if (!readToken()) {
                        return false;
                    }
                    if (currentTokenType_ == Token.TokenEndArray) {
                        return true;
                    }
                    if (currentTokenType_ != Token.TokenComma) {
                        return false;
                    }
                    // Reads the token after the comma; the switch at the top of the loop then
                    // rejects anything but another value.
                    if (!readToken()) {
                        return false;
                    }
                    continue;
                }
                default: {
                    return false;
                }
            }
        }
    }
    
    boolean readNumber() {
        final int startNumber = currentPos_;
        int endNumber = currentPos_;
        boolean isNumber = true;
        // The scan stops at the end of the text; "{1" then fails for want of a closing brace.
        while (isNumber && endNumber != endPos_) {
            switch (src_.charAt(endNumber)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '+':
                case '-':
                case '.':
                case 'E':
                case 'e': {
                    isNumber = true;
                    ++endNumber;
                    break;
                }
                default: {
                    isNumber = false;
                    break;
                }
            }
        }
        currentToken_ = src_.substring(startNumber, endNumber);
        currentPos_ = endNumber;
        return true;
    }
    
    /**
     * Reads from the opening quote to the next unescaped quote and stores the text between them
     * with escapes left as written, so for "a\"b" the token is a\"b. A backslash causes the
     * character after it to be skipped over. Returns false if the input ends before the closing
     * quote.
     */
    boolean readString() {
        final int startString = currentPos_;
        ++currentPos_;
        while (currentPos_ != endPos_) {
            if (src_.charAt(currentPos_) == '\\') {
                ++currentPos_;
            }
            else {
                if (src_.charAt(currentPos_) == '\"') {
                    break;
                }
            }
            ++currentPos_;
        }
        if (currentPos_ == endPos_) {
            return false;
        }
        if (src_.charAt(currentPos_) == '\"') {
            currentToken_ = src_.substring(startString + 1, currentPos_);
            ++currentPos_;
            return true;
        }
        return false;
    }
    
    /**
     * Checks that pattern appears at the current position without moving it, and returns false
     * when fewer characters remain than the pattern has.
     */
    boolean lookAHead(final String pattern) {
        final int n = pattern.length();
        if (endPos_ - currentPos_ < n) {
            return false;
        }
        for (int idx = n - 1; idx >= 0; --idx) {
            if (src_.charAt(currentPos_ + idx) != pattern.charAt(idx)) {
                return false;
            }
        }
        return true;
    }
}
