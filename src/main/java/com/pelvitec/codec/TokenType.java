/*
 * Two constants, TEXT_TOKEN and WORD_ENTITY, with no behaviour of their own.
 */
package com.pelvitec.codec;

public enum TokenType
{
  TEXT_TOKEN, WORD_ENTITY;
}
