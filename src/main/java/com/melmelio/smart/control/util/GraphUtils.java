/*
 * Provides two chart helpers: a list of a given length filled with nulls, and a default kWh price
 * chosen by a language code.
 */
package com.melmelio.smart.control.util;

import java.util.LinkedList;

public class GraphUtils {
    public static LinkedList<Float> getSizedList(int size) {
        LinkedList<Float> l = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            // Each slot starts as null; a size of zero or less yields an empty list.
            l.add(null);
        }
        return l;
    }

    public static Float getDefaultKWHPrice(String currentLanguage) {
        // Unlisted codes such as "pl" return 0. A null language throws NullPointerException
        // because equals is called on it.
        Float defaultKWHPrice = 0f;
        if (currentLanguage.equals("fr")) {
            defaultKWHPrice = 0.169f;
        } else if (currentLanguage.equals("de")) {
            defaultKWHPrice = 0.305f;
        } else if (currentLanguage.equals("es")) {
            defaultKWHPrice = 0.230f;
        } else if (currentLanguage.equals("it")) {
            defaultKWHPrice = 0.214f;
        } else if (currentLanguage.equals("nl")) {
            defaultKWHPrice = 0.156f;
        } else if (currentLanguage.equals("en")) {
            defaultKWHPrice = 0.177f;
        } else if (currentLanguage.equals("ru")) {
            defaultKWHPrice = 0.110f;
        } else if (currentLanguage.equals("pt")) {
            defaultKWHPrice = 0.229f;
        }
        return defaultKWHPrice;
    }
}
