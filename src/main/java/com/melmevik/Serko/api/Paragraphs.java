/*
 * List of Paragraph blocks; unlike Paragraph, this wrapper is not Serializable.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class Paragraphs
{
    public List<Paragraph> paragraphs;
}
