/*
 * Extends the commons-collections iterator chain so that a chain with no iterators reads as
 * exhausted. hasNext, next and remove first add an empty iterator whenever the chain's list is
 * empty. The first choice of current iterator skips leading empty iterators but stops at the last
 * one, and later advances are left to the superclass.
 */
package com.belridex.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.collections.iterators.IteratorChain;

/**
 * IteratorChain that treats an empty chain as an exhausted one instead
 * of failing.
 *
 * @nojavadoc
 */
public class PatchedIteratorChain extends IteratorChain {
    public PatchedIteratorChain() {
        super();
    }

    public PatchedIteratorChain(Iterator itr) {
        super(itr);
    }

    public PatchedIteratorChain(Iterator first, Iterator second) {
        super(first, second);
    }

    public PatchedIteratorChain(Iterator[] itrs) {
        super(itrs);
    }

    public PatchedIteratorChain(Collection itrs) {
        super(itrs);
    }

    public boolean hasNext() {
        if (super.iteratorChain.isEmpty())
            super.iteratorChain.add(Collections.EMPTY_LIST.iterator());
        return super.hasNext();
    }

    public Object next() {
        if (super.iteratorChain.isEmpty())
            super.iteratorChain.add(Collections.EMPTY_LIST.iterator());
        return super.next();
    }

    public void remove() {
        if (super.iteratorChain.isEmpty())
            super.iteratorChain.add(Collections.EMPTY_LIST.iterator());
        super.remove();
    }

    protected void updateCurrentIterator() {
        // on the first call, skip past empty iterators but stop at the
        // last one in the chain rather than running off its end

        if (super.currentIterator == null) {
            // For [empty, empty, A] the index moves 0, 1, 2 and A becomes current; for a lone
            // empty iterator the index stays 0, so hasNext returns false.
            do {
                super.currentIterator = (Iterator)super.iteratorChain.get
                    (super.currentIteratorIndex);

                if (!super.currentIterator.hasNext() && super.currentIteratorIndex
                    < super.iteratorChain.size() - 1)
                    super.currentIteratorIndex++;
                else
                    break;
            }
            while (super.currentIteratorIndex < super.iteratorChain.size());

            // Records the chosen iterator so that remove acts on it.
            super.lastUsedIterator = super.currentIterator;
        } else
            super.updateCurrentIterator();
    }
}
