/*
 * Stand-in for React Native's ReactMethod (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
