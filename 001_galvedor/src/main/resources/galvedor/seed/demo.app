# A demo application: the module projects it is made of.
modules=Demo
