// Stand-in for the app market licensing SDK's Base64DecoderException (the market's SDK may not be
// fetched).
package jp.co.valvilio.appmarket.license.util;

/**
 * Checked exception with only the implicit no-argument constructor, carrying no message.
 */
public class Base64DecoderException extends Exception {
}
