/*
 * Payment type and card details that charge writes into its request XML.
 */
package com.galnovio.unify.charge;

class CardInfo
{
    public String payType;
    public String cardAccount;
    public String cardPassword;
    public int    cardCredit;
}
