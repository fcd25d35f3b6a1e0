/*
 * Supplies a uid string through a single getter method.
 */
package cn.jiguang.jmrtc.state;

public interface UidSupplier {
    String getUid();
}
