/*
 * Wrapper for a list of cost centres, which stays null until assigned.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class CostCentres {

   public List<CostCentre> costCentres;

}
