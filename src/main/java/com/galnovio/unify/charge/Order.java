/*
 * A plain holder of one order's id, pay type, card credit, status and time.
 */
package com.galnovio.unify.charge;

class Order
{
    public String orderId;
    public String payType;
    public int    cardCredit;
    public int    status;
    public long   time;
}
