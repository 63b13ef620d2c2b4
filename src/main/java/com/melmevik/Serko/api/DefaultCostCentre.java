/*
 * Serializable wrapper whose only content is one cost centre object.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class DefaultCostCentre implements Serializable {

   private static final long serialVersionUID = 7540708539844222517L;

   public CostCentre defaultCostCentre;

}
