create pluggable database @serviceName@_APP from @serviceName@ ;
