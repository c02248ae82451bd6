/*
 * Splits a comma-separated address line into name and address pairs using the platform's RFC 822
 * tokenizer. Each token becomes one ParsedAddress, in the order it appears in the line.
 */
package ru.pelraro.util.address;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an address line such as {@code "Ann" <ann@host>, bob@host} into its entries.
 */
public class AddressParser {

    /**
     * Holds only a static method, so it is never instantiated.
     */
    private AddressParser() {
    }

    public static List<ParsedAddress> parse(String addresses) {
        List<ParsedAddress> result = new ArrayList<>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addresses)) {
            // An empty address is stored as null, which is the case ParsedAddress.getAddress
            // documents for an entry with no address part.
            String address = TextUtils.isEmpty(token.getAddress()) ? null : token.getAddress();
            result.add(new ParsedAddress(token.getName(), address));
        }
        return result;
    }
}
