/*
 * Turns a converter to String into one producing UTF-8 bytes. It is built with wrap, either from a
 * one-way Converter or from a BiConverter. Only the BiConverter form can decode bytes back to the
 * source.
 */
package welmevia.shared.transform;

import welmevia.shared.util.FatalException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * StringByteConverter
 * 
 */
public class StringByteConverter<S> implements BiConverter<S,byte[]> {

    public static <S> Converter<S, byte[]> wrap(Converter<S,String> converter){
        return new StringByteConverter(converter);
    }
    
    public static <S> BiConverter<S, byte[]> wrap(BiConverter<S,String> converter){
        return new StringByteConverter(converter);
    }
  
    private final Converter<S,String> converter;
    private final BiConverter<S,String> biconverter;

    /**
     * The one-way form leaves biconverter null, which makes toSource throw
     * UnsupportedOperationException.
     */
    private StringByteConverter(Converter<S, String> converter) {
        this.converter = converter;
        biconverter = null;
    }

    private StringByteConverter(BiConverter<S, String> biconverter) {
        // Both fields refer to the same object: fromSource uses it forward and toSource backward.
        this.converter = biconverter;
        this.biconverter =  biconverter;
    }

    @Override
    public S toSource(byte[] value) throws TransformException {
        if(biconverter == null){
            throw new UnsupportedOperationException("cannot convert back toSource");
        }
        String str = new String(value, StandardCharsets.UTF_8);
        return biconverter.toSource(str);
    }

    @Override
    public byte[] fromSource(S input) throws TransformException {
        String str = converter.fromSource(input);
        if (str == null) {
            // A null string becomes an empty array, not null; decoding that array back gives an
            // empty string, not null.
            return new byte[0];
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new FatalException(e);
        }
    }
}
