/*
 * Callbacks a ChargeClient makes on the main thread: one per successful operation,
 * clientNoNeedUpdate for HTTP 204, and clientDidFailWithError carrying an OP_* code and an HTTP
 * status or SC_UNKNOWN.
 */
package com.galnovio.unify.charge;

import java.util.List;

interface ChargeClientListener
{

    void clientDidCharge(ChargeClient client, String orderId);

    void clientDidFailWithError(ChargeClient client, int op, int error, String message);

    void clientNoNeedUpdate(ChargeClient client, int op);

    void clientDidSyncCardInfo(ChargeClient client, CardsVerifications cardsVerification);

    void clientDidQueryChargeResult(ChargeClient client, int result);

    void clientDidQueryChargeResult(ChargeClient client, List<Order>  results);
}
