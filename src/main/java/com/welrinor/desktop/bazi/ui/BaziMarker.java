package com.welrinor.desktop.bazi.ui;

/** 空标记接口。 */
public interface BaziMarker {}
