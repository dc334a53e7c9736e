// Stand-in for the resultflow library's Result (not served by any registry here): a value or an error.
package de.perschon.resultflow;

import java.util.function.Consumer;
import java.util.function.Function;

public final class Result<V, E> {

    private final V value;
    private final E error;
    private final boolean success;

    private Result(V value, E error, boolean success) {
        this.value = value;
        this.error = error;
        this.success = success;
    }

    public static <V, E> Result<V, E> success(V value) {
        return new Result<>(value, null, true);
    }

    public static <V, E> Result<V, E> failure(E error) {
        return new Result<>(null, error, false);
    }

    public boolean isSuccess() {
        return success;
    }

    /** On success the next step's result, on failure this failure. */
    @SuppressWarnings("unchecked")
    public <V2> Result<V2, E> flatMap(Function<? super V, Result<V2, E>> next) {
        return success ? next.apply(value) : (Result<V2, E>) this;
    }

    /** On failure the recovery's result, on success this success. */
    @SuppressWarnings("unchecked")
    public <E2> Result<V, E2> flatMapFailure(Function<? super E, Result<V, E2>> recovery) {
        return success ? (Result<V, E2>) this : recovery.apply(error);
    }

    public void apply(Consumer<? super V> onSuccess, Consumer<? super E> onFailure) {
        if (success) {
            onSuccess.accept(value);
        } else {
            onFailure.accept(error);
        }
    }
}
