/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Flutter's engine needs a Context; this one needs none.
 */
public class FlutterEngine
{
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor()
    {
        return dartExecutor;
    }
}
