/*
 * Room type converter that stores a BigDecimal as plain text, for example 1E+3 as "1000", and
 * parses it back.
 */
package com.melmevik.Serko.data.converter;

import androidx.room.TypeConverter;

import java.io.Serializable;
import java.math.BigDecimal;

public class BigDecimalConverter implements Serializable {


    @TypeConverter
    public String fromBigDecimal(BigDecimal bigDecimal)
    {
        return bigDecimal.toPlainString();
    }

    @TypeConverter
    public BigDecimal toBigDecimal(String value)
    {
        return new BigDecimal(value);
    }

}
