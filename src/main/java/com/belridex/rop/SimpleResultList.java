package com.belridex.rop;

/**
 * Result list over a random access provider: each read moves the provider
 * to the wanted index.
 *
 * @nojavadoc
 */
public class SimpleResultList extends ProviderResultList {
    public SimpleResultList(ResultObjectProvider rop) {
        super(rop);
    }

    public Object get(int index) {
        assertOpen();
        try {
            if (!_rop.absolute(index))
                throw new IndexOutOfBoundsException(String.valueOf(index));
            return _rop.getResultObject();
        } catch (Exception e) {
            throw handle(_rop, e);
        }
    }
}
