/*
 * Holds the custom permission name string as a constant for code that references it.
 */
package com.zalrevio.checkqualitygemdalebeta;

/** 自动生成 */
public final class Manifest {
  public static final class permission {
    public static final String checkqualitygemdalebeta="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.mysoft.checkqualitygemdalebeta";
  }
}
