/*
 * Sorts vocabularies ascending by order; sortedWith keeps equal values in their listed order.
 */
package com.mitenor.talkthrough

class VocabularyOrderComparator : Comparator<Vocabulary> {
    override fun compare(o1: Vocabulary, o2: Vocabulary): Int {
        return compareValues(o1.order, o2.order)
    }
}
