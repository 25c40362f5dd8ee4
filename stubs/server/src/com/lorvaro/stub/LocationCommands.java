package com.lorvaro.stub;

/**
 * The stub server's commands for locations (see StubServer).
 */
class LocationCommands
{
    static void register(StubServer server)
    {
    }
}
