/*
 * Parses the raw query of a URI into a list of c objects, one per &-separated parameter, with each
 * name and value percent-decoded.
 */
package com.google.android.vending.licensing.a;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class d {

    public static List<c> a(URI uri, String charset) {
        // A URI with no query or an empty one yields Collections.emptyList(), which cannot be
        // added to; otherwise a new ArrayList is filled.
        List<c> result = Collections.emptyList();
        final String query = uri.getRawQuery();
        if (query != null && query.length() > 0) {
            result = new ArrayList<c>();
            a(result, new Scanner(query), charset);
        }

        return result;
    }

    public static void a(List<c> parameters, Scanner scanner, String charset) {
        scanner.useDelimiter("&");

        while (scanner.hasNext()) {
            // split drops trailing empty strings, so "a=" gives one part and a null value, while
            // "=" gives no parts and, like "a=b=c" with three, is rejected.
            String[] nameValue = scanner.next().split("=");
            if (nameValue.length == 0 || nameValue.length > 2) throw new IllegalArgumentException("bad parameter");

            String name = a(nameValue[0], charset);
            String value = null;
            if (nameValue.length == 2)
                value = a(nameValue[1], charset);

            parameters.add(new c(name, value));
        }
    }

    private static String a(String content, String charset) {
        try {
            return URLDecoder.decode(content,
                    charset != null ? charset : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
