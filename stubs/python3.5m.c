/*
 * Stand-in for the game engine's native library python3.5m, which AssetExtractor.run() loads
 * with System.loadLibrary. The engine is not rebuilt: this library is empty and only lets the
 * load succeed. The build makes target/native/libpython3.5m.so from it.
 */
typedef int python_stand_in;
