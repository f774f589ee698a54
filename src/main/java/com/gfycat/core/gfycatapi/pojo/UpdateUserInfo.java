/*
 * Builds a list of patch-style operations from the profile fields a user edited, comparing each
 * new value with the stored UserInfo. Only fields that differ get an operation, so an unchanged
 * profile yields an empty list.
 */
package com.gfycat.core.gfycatapi.pojo;

import android.text.TextUtils;

import com.gfycat.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UpdateUserInfo {
    private List<Operation> operations = new ArrayList<>();

    /**
     * origin must not be null, since its getters are called directly.
     */
    public UpdateUserInfo(UserInfo origin, String username, String website, String description) {
        if (!Utils.equals(origin.getName(), username)) {
            operations.add(new Operation("/name", username));
        }

        if (!Utils.equals(origin.getProfileUrl(), website)) {
            operations.add(new Operation("/profile_url", website));
        }

        if (!Utils.equals(origin.getDescription(), description)) {
            operations.add(new Operation("/description", description));
        }
    }

    @Override
    public String toString() {
        return "UpdateUserInfo{" +
                "operations=" + operations +
                '}';
    }

    private class Operation {
        private static final String REMOVE = "remove";
        private static final String ADD = "add";

        String op;
        String path;
        String value;

        Operation(String path, String value) {
            // TextUtils.isEmpty treats both null and "" as empty, so clearing a field becomes a
            // remove. For example, a website of "" gives op remove with path /profile_url, while
            // value is still stored.
            if (TextUtils.isEmpty(value)) {
                this.op = REMOVE;
            } else {
                this.op = ADD;
            }
            this.path = path;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Operation{" +
                    "op='" + op + '\'' +
                    ", path='" + path + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
