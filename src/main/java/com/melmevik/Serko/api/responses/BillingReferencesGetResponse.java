/*
 * Serialisable wrapper that holds the billing references returned by the service in its items
 * list.
 */
package com.melmevik.Serko.api.responses;

import com.melmevik.Serko.api.BillingReference;

import java.io.Serializable;
import java.util.List;

public class BillingReferencesGetResponse implements Serializable {
	private static final long serialVersionUID = -8521902800527849385L;

	public List<BillingReference> items;
}
