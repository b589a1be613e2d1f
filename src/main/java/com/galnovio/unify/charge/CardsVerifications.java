/*
 * Holds a version number and a list of card entries, and returns the entries' names as an array in
 * list order.
 */
package com.galnovio.unify.charge;

import java.util.ArrayList;
import java.util.List;

class CardsVerifications
{
    public int version;
    public List<CardsVerification> cards = new ArrayList<CardsVerification>();

    public String[] getCardNames()
    {
        // An empty list gives an empty array, never null.
        String[] names = new String[cards.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = cards.get(i).name;
        }
        return names;
    }
}
