package com.calrerel.iso;

import com.calrerel.exception.SomeException;

/**
 * unpad undoes what pad applied; NullPadder does neither.
 */
public interface Padder 
{
  /**
   * Aplicar el padding
   * @param s String
   * @param len int
   * @return String
   */
  String pad(String s, int len) throws SomeException;

  /**
   * Deshacer el padding
   * @param s String
   * @return String
   */
  String unpad(String s) throws SomeException;
}
