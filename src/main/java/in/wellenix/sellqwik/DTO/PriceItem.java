/*
 * Declares a type with no fields and no methods.
 */
package in.wellenix.sellqwik.DTO;

public class PriceItem {

}
