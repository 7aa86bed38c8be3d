package com.wireguard.android.databinding;

public class BR {
    public static final int config = 1;
    public static final int isDeleting = 3;
    public static final int isFocused = 4;
    public static final int item = 5;
    public static final int state = 8;
    public static final int file = 18;
    public static final int key = 19;
}
