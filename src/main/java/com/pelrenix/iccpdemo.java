package com.pelrenix;

public class iccpdemo {

    public static void main(String[] args) throws InterruptedException {
        }

        }
