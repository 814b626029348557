package com.talvato.android.quinoa.lib.testing;

/**
 * The SDK feature a testing run checks. The id travels in the config download request and in the
 * worker's input data, where 0 stands for no feature; the enum itself travels as a Serializable
 * Intent extra.
 */
public enum TestingFeatureType {
    SURVEY(1),
    DATA_COLLECTION(2),
    FCM(3);

    private final int id;

    TestingFeatureType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the type with this id, or null for 0 or an unknown id
     */
    public static TestingFeatureType fromId(int id) {
        for (TestingFeatureType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
