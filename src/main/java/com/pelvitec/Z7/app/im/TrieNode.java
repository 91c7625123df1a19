/*
 * Node of the emoticon trie. Children form a singly linked list through firstChild and
 * nextSibling, each keyed by one character. The value field holds the resource id of an emoticon
 * ending here, or 0 for none.
 */
package com.pelvitec.Z7.app.im;

/**
 * This class represents a node in the trie.
 */
class TrieNode
{
    final EmoticonTrie owner;
    private TrieNode firstChild;
    private TrieNode nextSibling;
    private char key;
    int value;

    TrieNode(EmoticonTrie trie)
    {
        owner = trie;
    }

    public final void insert(final String key, final int value)
    {
        TrieNode node = this;
        for (int x = 0, maxIndex = key.length(); x < maxIndex; x++)
        {
            char ch = key.charAt(x);
            TrieNode child = node.getOrCreateChild(ch);
            node = child;
        }

        // Only the key's final node gets the value; an empty key sets it on this node itself.
        node.value = value;
    }

    private TrieNode getOrCreateChild(char ch)
    {
        TrieNode result;
        for (result = this.firstChild; result != null; result = result.nextSibling)
        {
            if (result.key == ch)
            {
                return result;
            }
        }

        result = new TrieNode(owner);
        result.key = ch;
        // New children are pushed to the front, so sibling order is the reverse of insertion and
        // lookup scans siblings one by one.
        result.nextSibling = firstChild;
        firstChild = result;
        return result;
    }

    TrieNode getChild(char ch)
    {
        TrieNode result;

        for (result = this.firstChild; result != null; result = result.nextSibling)
        {
            if (result.key == ch)
            {
                return result;
            }
        }

        return null;
    }
}
