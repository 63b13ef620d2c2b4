/*
 * A ledger custom field that adds a linked field's id and a default GeneralLedgerFieldValue.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralLedgerField extends CustomFieldAbstract
{
    public int linkedFieldId;
    public GeneralLedgerFieldValue defaultValue;
}
