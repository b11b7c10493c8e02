/*
 * Groups three storage callback interfaces, each pairing onSuccess with an onFailure that takes an
 * int error code and a description. They differ only in their success payload: a long id after an
 * insert, a result list, or a long effect value.
 */
package com.fenmetia.db.storage;

import java.util.List;

public class SqliteStorageListener {

    public interface AbDataInsertListener {
        // 当插入操作成功时
        public void onSuccess(long id);

        // 当插入操作失败时
        public void onFailure(int error, String description);
    }

    public interface AbDataInfoListener {

        // 当操作成功时
        public void onSuccess(List<?> list);

        // 当操作失败时
        public void onFailure(int error, String description);
    }

    public interface AbDataOperationListener {

        // 当操作成功时
        public void onSuccess(long effect);

        // 当操作失败时
        public void onFailure(int error, String description);
    }

}
