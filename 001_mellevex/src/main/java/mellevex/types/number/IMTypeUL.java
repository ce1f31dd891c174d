/*
 * Number type whose input fields attach a checkForNumber key-down check without the field name.
 */
package mellevex.types.number;

public class IMTypeUL extends IMTypeNumber {
  protected String getOnKeyDownPart(String sName) {
    return( " onkeydown=\"return checkForNumber(event)\"" );
  }
}
