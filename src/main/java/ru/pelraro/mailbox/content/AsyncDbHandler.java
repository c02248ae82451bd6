package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Holds the answer type of the database commands (see DbStatusHelper).
 */
public final class AsyncDbHandler {

    private AsyncDbHandler() {
    }

    /**
     * What a database command gives: one item, a list, a count of rows touched, or a failure.
     * ID is the key type of the rows the command works on.
     */
    public static class CommonResponse<T, ID> {

        private final T mItem;
        private final List<T> mList;
        private final int mCount;
        private final Throwable mError;

        public CommonResponse(T item, List<T> list, int count) {
            mItem = item;
            mList = list;
            mCount = count;
            mError = null;
        }

        public CommonResponse(Throwable error) {
            mItem = null;
            mList = null;
            mCount = 0;
            mError = error;
        }

        public static <T, ID> CommonResponse<T, ID> item(T item) {
            return new CommonResponse<>(item, null, item == null ? 0 : 1);
        }

        public static <T, ID> CommonResponse<T, ID> list(List<T> list) {
            return new CommonResponse<>(list.isEmpty() ? null : list.get(0), list, list.size());
        }

        public static <T, ID> CommonResponse<T, ID> count(int count) {
            return new CommonResponse<>(null, null, count);
        }

        public T getItem() {
            return mItem;
        }

        public List<T> getList() {
            return mList;
        }

        public int getCount() {
            return mCount;
        }

        public boolean isFailed() {
            return mError != null;
        }

        public Throwable getError() {
            return mError;
        }

        @Override
        public String toString() {
            return isFailed() ? "CommonResponse{failed: " + mError + "}"
                    : "CommonResponse{item=" + mItem + ", list=" + mList + ", count=" + mCount + "}";
        }
    }
}
