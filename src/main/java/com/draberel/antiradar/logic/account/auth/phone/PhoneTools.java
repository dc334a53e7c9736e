/*
 * Masks a phone number as nine asterisks plus its last four characters.
 */
package com.draberel.antiradar.logic.account.auth.phone;

public class PhoneTools {

    static String maskedPhoneNumber(String number) {
        String end = number.substring(number.length() - 4);
        return "*********"+end;
    }
}
