M/s1.pak
6/s1.s
