/*
 * Builds a character trie from a map of emoticon strings to drawable resource ids. It exposes only
 * the first level, so callers can walk a match one character at a time.
 */
package com.pelvitec.Z7.app.im;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class wraps all other entities needed for working with Emoticon trie.
 */
class EmoticonTrie
{
    private TrieNode root;

    public EmoticonTrie(LinkedHashMap emoticons)
    {
        root = new TrieNode(this);
        Iterator<Map.Entry<String, Integer>> it = emoticons.entrySet().iterator();
        Map.Entry<String, Integer> entry;
        while (it.hasNext())
        {
            entry = it.next();
            // A value of 0 would be indistinguishable from no emoticon, since nodes use 0 for
            // none.
            root.insert(entry.getKey(), entry.getValue().intValue());
        }
    }

    public TrieNode getChild(char ch)
    {
        return root.getChild(ch);
    }
}
