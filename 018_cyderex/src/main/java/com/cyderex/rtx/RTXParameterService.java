package com.cyderex.rtx;

public interface RTXParameterService extends RTXService {
}
