/*
 * One card entry filled by parseSyncCardInfoResult from a card element.
 */
package com.galnovio.unify.charge;

class CardsVerification
{
    public String name;
    public String pay_type;
    public int accountNum;
    public int passwordNum;
    public String credit;
}
