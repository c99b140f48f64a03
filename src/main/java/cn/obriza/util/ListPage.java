/*
 * Serializable holder pairing one page of items with a total count.
 */
package cn.obriza.util;

import java.io.Serializable;
import java.util.List;

public record ListPage<T>(List<T> items, int total) implements Serializable {
}
