package com.zenrenix.obsavan.utils;

import java.util.Random;

public abstract class RandomPackageNames {

    /**
     * A single Random instance is shared by all callers.
     */
    public static final Random random = new Random();

    /**
     * Метод генерирует строку, содержащую от 6 до 10 символов. От {@code 'a'} до {@code 'z'} в нижнем регистре.
     *
     * @return строка, содержащая от 6 до 10 символов. От {@code 'a'} до {@code 'z'} в нижнем регистре.
     */
    public static String randomLowercaseWord() {
        // nextInt(5) yields 0..4, so the length is 6..10. nextInt(26) below covers 'a' through
        // 'z'.
        int length = 6 + random.nextInt(5);
        StringBuilder result = new StringBuilder(length);

        for (int index = 0; index < length; index++) {
            char c = (char) ('a' + random.nextInt(26));
            result.append(c);
        }

        return result.toString();
    }

    /**
     * Метод генерирует строку, содержащую "com" и nameParts - 1 частей длиной от 6 до 10 символов. От {@code 'a'} до {@code 'z'} в нижнем регистре.
     *
     * @param nameParts количество частей в вымышленном доменном имени.
     * @return строка, содержащая "com" и nameParts - 1 частей длиной от 6 до 10 символов. От {@code 'a'} до {@code 'z'} в нижнем регистре.
     */
    public static String randomPackageName(int nameParts) {
        StringBuilder packageName = new StringBuilder();
        packageName.append("com");

        // A nameParts value of 1 or less gives just "com". A value of 3 gives "com" plus two
        // random words.
        for (int i = 0; i < nameParts - 1; i++) {
            packageName
                    .append(".")
                    .append(randomLowercaseWord());
        }

        return packageName.toString();
    }
}
