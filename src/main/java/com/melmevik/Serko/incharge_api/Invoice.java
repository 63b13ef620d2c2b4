/*
 * An attached invoice file's id, name and content type, read from JSON.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice
{
    public int id;
    public String filename;
    public String contentType;
}
